/*
 * Lists the ad networks that an ad event can report, sent by name.
 */
package com.morefun.mfsdk.enums;

public enum ADSource {
    abmob, facebook
}
