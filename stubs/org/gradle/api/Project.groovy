/*
 * Stands in for Gradle's Project: the tasks of one build, its -P properties, files relative to
 * its directory, and plugins applied by id through META-INF/gradle-plugins descriptors.
 */
package org.gradle.api

class Project {
  final File projectDir
  final Map<String, String> properties
  final TaskContainer tasks = new TaskContainer()

  Project(File projectDir, Map<String, String> properties = [:]) {
    this.projectDir = projectDir.absoluteFile
    this.properties = properties
  }

  TaskContainer getTasks() { tasks }

  Object findProperty(String name) { properties[name] }

  File file(Object path) {
    File file = path instanceof File ? path : new File(path.toString())
    (file.absolute ? file : new File(projectDir, file.path)).canonicalFile
  }

  void apply(Map<String, ?> options) {
    def plugin = options.plugin
    if (!(plugin instanceof Class)) {
      URL descriptor = getClass().classLoader.getResource("META-INF/gradle-plugins/${plugin}.properties")
      if (!descriptor) throw new IllegalArgumentException("Plugin with id '${plugin}' not found.")
      Properties values = new Properties()
      descriptor.withInputStream { values.load(it) }
      plugin = Class.forName(values.getProperty('implementation-class'), true, getClass().classLoader)
    }
    (plugin.getDeclaredConstructor().newInstance() as Plugin<Project>).apply(this)
  }
}
