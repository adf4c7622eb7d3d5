/*
 * Registers the MongoDB connector as a pf4j plugin and logs its creation.
 */
package almero.connector.mongodb

import org.pf4j.{Plugin, PluginWrapper}

class MongodbPlugin(wrapper: PluginWrapper) extends Plugin(wrapper) {
  log.debug("Plugin almero.connector.mongodb created")
}
