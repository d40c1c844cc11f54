/*
 * Stands in for the gradle command: `-b BUILD_SCRIPT [-Pname=value] task…` evaluates the build
 * script against a stand-in Project, then creates, configures and runs each named task in order.
 * A failing task ends the build with its message and a nonzero exit.
 */
package org.gradle

import org.codehaus.groovy.control.CompilerConfiguration
import org.gradle.api.Project

class Main {
  static void main(String[] args) {
    File script = new File('build.gradle')
    Map<String, String> properties = [:]
    List<String> tasks = []
    for (int i = 0; i < args.length; i++) {
      if (args[i] == '-b') script = new File(args[++i])
      else if (args[i].startsWith('-P')) {
        String[] pair = args[i].substring(2).split('=', 2)
        properties[pair[0]] = pair.length > 1 ? pair[1] : ''
      } else tasks.add(args[i])
    }
    Project project = new Project(script.absoluteFile.parentFile, properties)
    CompilerConfiguration configuration = new CompilerConfiguration(scriptBaseClass: DelegatingScript.name)
    DelegatingScript build = new GroovyShell(Main.classLoader, configuration).parse(script) as DelegatingScript
    build.setDelegate(project)
    build.run()
    for (String name : tasks) {
      println "> Task :${name}"
      try {
        project.tasks.run(name)
      } catch (Throwable failure) {
        System.err.println "FAILURE: Task :${name} failed: ${failure}"
        System.exit(1)
      }
    }
    println 'BUILD SUCCESSFUL'
  }
}
