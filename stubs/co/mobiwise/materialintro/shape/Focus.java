// Stand-in for MaterialIntroView's co.mobiwise.materialintro.shape.Focus: how much of the target
// the focus circle covers. MINIMUM is a circle just enclosing the target's smaller side.
package co.mobiwise.materialintro.shape;

public enum Focus {
    MINIMUM
}
