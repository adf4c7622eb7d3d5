package org.mongodb.scala.client

/**
 * The internal package for the Scala Client
 *
 * '''Note:''': Internal use only
 */
package object internal {}
