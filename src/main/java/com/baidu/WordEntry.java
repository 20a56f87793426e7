/*
 * Plain pair of a word and its frequency, with no behavior.
 */
package com.baidu;

public class WordEntry {

    // 词条内容
    public String word;

    // 词汇频率
    public double frequency;
}
