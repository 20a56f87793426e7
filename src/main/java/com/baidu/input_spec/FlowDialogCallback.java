package com.baidu.input_spec;

// Told the answer of the data-traffic confirmation that ImeUserExperienceActivity shows for a source.
public interface FlowDialogCallback {
    void onConfirm(byte source);

    void onCancel(byte source);
}
