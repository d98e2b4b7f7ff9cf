package com.naver.glink.android.sdk.util;

/** A second name of StringUtils2. */
public class StringUtils extends StringUtils2 {
}
