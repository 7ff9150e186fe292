// Stand-in for lib.frame, its maker's own, which no registry serves.
package lib.frame.module.ui

@Target(AnnotationTarget.FUNCTION)
annotation class OnClick(vararg val value: Int)
