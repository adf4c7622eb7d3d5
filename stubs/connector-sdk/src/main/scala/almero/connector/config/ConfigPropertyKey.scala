// Stand-in for the scanner's SDK: only the members the plug-in and the host call.
package almero.connector.config

final case class ConfigPropertyKey(value: String)
