package com.baidu;

// Product name sent with cloud requests: the application's package.
public final class ProductInfo {
    public static final String product = com.baidu.input_spec.R.class.getPackage().getName();
}
