/*
 * Stands in for Gradle's Logger: lifecycle messages go to standard output.
 */
package org.gradle.api.logging

class Logger {
  void lifecycle(String message) { println message }
}
