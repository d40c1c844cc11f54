/*
 * Stands in for Gradle's DisableCachingByDefault; the stand-in caches no task output.
 */
package org.gradle.work

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME) @interface DisableCachingByDefault { String because() default '' }
