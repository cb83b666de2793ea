// Stand-in for MaterialIntroView's co.mobiwise.materialintro.shape.FocusGravity: where on the
// target the focus circle sits. CENTER puts it at the target's centre.
package co.mobiwise.materialintro.shape;

public enum FocusGravity {
    CENTER
}
