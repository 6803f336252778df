// Stand-in for a hidden marker type that MainActivity implements: it declares nothing.
package androidx.lifecycle;

public interface V_2 {
}
