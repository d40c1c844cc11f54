/*
 * Stands in for Gradle's DefaultTask: a task's logger and its outputs' up-to-date rule, which
 * the stand-in records but never uses, since it runs every task it is asked for.
 */
package org.gradle.api

import org.gradle.api.logging.Logger

abstract class DefaultTask {
  private final Logger logger = new Logger()
  private final TaskOutputs outputs = new TaskOutputs()

  Logger getLogger() { logger }

  TaskOutputs getOutputs() { outputs }

  static class TaskOutputs {
    Closure upToDateSpec

    void upToDateWhen(Closure spec) { upToDateSpec = spec }
  }
}
