/*
 * Stands in for Gradle's Property and ListProperty: a value that is set, or else falls back to
 * its convention; querying one with neither throws, as in Gradle.
 */
package org.gradle.api.provider

class Property<T> {
  private T value
  private T conventionValue

  Property<T> convention(T value) {
    conventionValue = value
    this
  }

  void set(T value) { this.value = value }

  boolean isPresent() { value != null || conventionValue != null }

  T get() {
    if (!present) throw new IllegalStateException('Cannot query the value of this property because it has no value available.')
    value != null ? value : conventionValue
  }

  T getOrElse(T fallback) { present ? get() : fallback }
}

class ListProperty<T> extends Property<List<T>> {
}
