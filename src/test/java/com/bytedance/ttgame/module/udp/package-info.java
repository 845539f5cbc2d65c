/**
 * Robolectric runs these with the main looper on its own thread as on a device, and without
 * Conscrypt, which has no aarch64 native library; robolectric.properties picks Android 14.
 */
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.bytedance.ttgame.module.udp;

import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
