/*
 * Creates a thread that runs block, applies each optional setting only when it is given, and
 * starts the thread unless start is false.
 */
package app.concurrent

fun newThread(
  start: Boolean = true,
  isDaemon: Boolean = false,
  contextClassLoader: ClassLoader? = null,
  name: String? = null,
  priority: Int = -1,
  block: () -> Unit)
: Thread {
  val thread = object : Thread() {
    override fun run() {
      block()
    }
  }
  if (isDaemon) {
    thread.isDaemon = true
  }
  // The default of -1 keeps the inherited priority; values above 10 make Thread.priority throw.
  if (priority > 0) {
    thread.priority = priority
  }
  if (name != null) {
    thread.name = name
  }
  if (contextClassLoader != null) {
    thread.contextClassLoader = contextClassLoader
  }
  // All settings come first because isDaemon cannot change after start.
  if (start) {
    thread.start()
  }
  return thread
}
