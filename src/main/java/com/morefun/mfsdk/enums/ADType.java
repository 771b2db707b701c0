/*
 * The kind of ad that an ad event reports, sent by its name.
 */
package com.morefun.mfsdk.enums;

public enum ADType {
    encourage
}
