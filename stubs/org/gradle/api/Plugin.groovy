/*
 * Stands in for Gradle's Plugin interface: what a project applies to itself.
 */
package org.gradle.api

interface Plugin<T> {
  void apply(T target)
}
