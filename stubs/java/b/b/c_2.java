// Stand-in for the bundled marketing SDK's obfuscated wakeful receiver base (b.b.c_2): AndroidX's WakefulBroadcastReceiver has the members its subclass calls.

package b.b;

import androidx.legacy.content.WakefulBroadcastReceiver;

public abstract class c_2 extends WakefulBroadcastReceiver {
}
