/*
 * Stands in for Gradle's file properties: RegularFileProperty and DirectoryProperty hold one
 * file, read back through get().asFile or getOrNull()?.asFile; ConfigurableFileCollection gathers
 * files.
 */
package org.gradle.api.file

import org.gradle.api.provider.Property

class FileSystemLocationProperty {
  private final Property<File> file = new Property<>()

  void set(File value) { file.set(value) }

  boolean isPresent() { file.present }

  FileSystemLocationProperty get() {
    file.get()
    this
  }

  FileSystemLocationProperty getOrNull() { present ? this : null }

  File getAsFile() { file.get() }
}

class RegularFileProperty extends FileSystemLocationProperty {
}

class DirectoryProperty extends FileSystemLocationProperty {
}

class ConfigurableFileCollection {
  final List<Object> files = []

  ConfigurableFileCollection from(Object... paths) {
    files.addAll(paths)
    this
  }
}
