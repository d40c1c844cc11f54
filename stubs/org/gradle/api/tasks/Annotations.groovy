/*
 * Stands in for Gradle's task annotations. Only TaskAction is read, by the stand-in's
 * TaskContainer; the others mark inputs and outputs, which the stand-in does not track.
 */
package org.gradle.api.tasks

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME) @interface TaskAction {}
@Retention(RetentionPolicy.RUNTIME) @interface Input {}
@Retention(RetentionPolicy.RUNTIME) @interface Internal {}
@Retention(RetentionPolicy.RUNTIME) @interface InputFile {}
@Retention(RetentionPolicy.RUNTIME) @interface InputFiles {}
@Retention(RetentionPolicy.RUNTIME) @interface OutputFile {}
@Retention(RetentionPolicy.RUNTIME) @interface Optional {}
@Retention(RetentionPolicy.RUNTIME) @interface PathSensitive { PathSensitivity value() }

enum PathSensitivity { ABSOLUTE, RELATIVE, NAME_ONLY, NONE }
