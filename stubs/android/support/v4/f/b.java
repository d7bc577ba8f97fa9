// Stand-in for the support library's ArraySet, under the shortened name this app calls it by; hands the work to java.util.HashSet.
package android.support.v4.f;

import java.util.HashSet;

public class b<E> extends HashSet<E> {
}
