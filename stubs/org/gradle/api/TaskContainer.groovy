/*
 * Stands in for Gradle's TaskContainer. register and named only record a task's type and
 * configuration; the task is created, given a property object for each abstract getter,
 * configured in that order and run by its @TaskAction methods when the host asks for it.
 */
package org.gradle.api

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import org.gradle.api.tasks.TaskAction

class TaskContainer {
  private final Map<String, Class> types = [:]
  private final Map<String, List<Closure>> configurations = [:]

  void register(String name, Class type, Closure configuration = null) {
    types[name] = type
    configurations[name] = configuration ? [configuration] : []
  }

  void named(String name, Closure configuration) {
    if (!types.containsKey(name)) throw new IllegalArgumentException("Task with name '${name}' not found.")
    configurations[name].add(configuration)
  }

  Set<String> getNames() { types.keySet() }

  /** Creates the named task and applies its configurations, as Gradle does when it is needed. */
  DefaultTask create(String name) {
    Class type = types[name]
    if (!type) throw new IllegalArgumentException("Task '${name}' not found.")
    Map<String, Closure> getters = [:]
    for (Class c = type; c != DefaultTask; c = c.superclass) {
      c.declaredMethods.findAll { Modifier.isAbstract(it.modifiers) && it.name.startsWith('get') }.each { Method m ->
        def value = m.returnType.getDeclaredConstructor().newInstance()
        getters[m.name] = { -> value }
      }
    }
    DefaultTask task = getters ? ProxyGenerator.INSTANCE.instantiateAggregateFromBaseClass(getters, type) as DefaultTask :
        type.getDeclaredConstructor().newInstance() as DefaultTask
    configurations[name].each { Closure configuration ->
      Closure copy = configuration.rehydrate(task, configuration.owner, configuration.thisObject)
      copy.resolveStrategy = Closure.DELEGATE_FIRST
      copy.call(task)
    }
    task
  }

  /** Creates the named task and runs its actions; an action's failure is thrown as it is. */
  void run(String name) {
    DefaultTask task = create(name)
    for (Class c = task.class; c != DefaultTask; c = c.superclass) {
      c.declaredMethods.findAll { it.isAnnotationPresent(TaskAction) }.each { Method action ->
        try {
          action.invoke(task)
        } catch (InvocationTargetException failure) {
          throw failure.cause
        }
      }
    }
  }
}
