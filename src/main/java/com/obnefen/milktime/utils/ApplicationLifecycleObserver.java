/*
 * A single lazily created instance forwards each ON_RESUME event of the lifecycle it observes to
 * resumeSubject, so subscribers can react to resumes without observing a lifecycle themselves.
 */
package com.obnefen.milktime.utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.jakewharton.rxrelay2.PublishRelay;

public class ApplicationLifecycleObserver implements LifecycleObserver {
    // Emits an empty string each time the application resumes
    public final PublishRelay<String> resumeSubject = PublishRelay.create();
    private static ApplicationLifecycleObserver instance = null;

    public static synchronized ApplicationLifecycleObserver getInstance() {
        if (instance == null)
            instance = new ApplicationLifecycleObserver();
        return instance;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(){
        // The relay keeps nothing, so only current subscribers see this value.
        resumeSubject.accept("");
    }
}
