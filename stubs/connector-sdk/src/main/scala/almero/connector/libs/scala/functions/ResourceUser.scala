// Stand-in for the scanner's SDK: only the members the plug-in and the host call.
package almero.connector.libs.scala.functions

final case class ResourceUser[R <: AutoCloseable](resource: R) {

  /** Runs f on the resource and closes it afterwards, whether f threw or not. */
  def use[A](f: R => A): A =
    try f(resource)
    finally resource.close()
}
