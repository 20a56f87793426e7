package com.baidu;

// Type of ImeState.cloudConfig; no member is used yet.
public final class CloudConfig {
}
