/*
 * Stand-in for the Tauri runtime's plugin annotations (app.tauri.annotation), which no registry
 * serves. The Rust stand-in finds a plugin's commands and result callbacks by them at run time.
 */
package app.tauri.annotation

/** Marks a class as a Tauri plugin. */
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin

/** Marks a plugin method that the page can call by its name; it takes one Invoke. */
@Target(AnnotationTarget.FUNCTION)
annotation class Command

/** Marks a plugin method that startActivityForResult calls with the Invoke and the result. */
@Target(AnnotationTarget.FUNCTION)
annotation class ActivityCallback
