/*
 * Contract for a resource health probe triggered by calling onValid.
 */
package com.dorritor.health.component;

public interface SourceHealthService<T> {
    public void onValid();
}
