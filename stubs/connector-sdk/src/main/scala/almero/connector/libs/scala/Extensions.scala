// Stand-in for the scanner's SDK: only the members the plug-in and the host call.
package almero.connector.libs.scala

import scala.util.Try

object Extensions {

  implicit class TraversableOnceTryExtension[A](tries: IterableOnce[Try[A]]) {

    /** All values when every Try succeeded, else the first Failure. */
    def sequence: Try[Seq[A]] =
      tries.iterator.foldLeft(Try(Vector.empty[A]))((acc, t) => acc.flatMap(values => t.map(values :+ _)))
  }
}
