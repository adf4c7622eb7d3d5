// Stand-in for the scanner's SDK: only the members the plug-in and the host call.
package almero.connector

import almero.connector.source.ZeePath

class InvalidPathException(val path: ZeePath, message: String) extends Exception(s"$message: $path")
