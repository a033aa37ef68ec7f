/*
 * Records the fragment with the pipeline's tracker. When fragments are not restricted, or this one
 * is marked allowed, it collects the fragment's data and applies it to the root view; otherwise it
 * skips the fragment and applies null to the root.
 */
package com.apptimize;

import android.view.View;

class FragmentUpdateTask extends ApptimizeTask {
    final Pipeline pipeline;
    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;

    FragmentUpdateTask(Pipeline pipeline, Object fragment, View root, Integer pageAdapterPosition) {
        this.pipeline = pipeline;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        pipeline.fragmentTracker.track(fragment);

        Boolean wasOpaqued = pipeline.fragmentAllowed.get(fragment);
        // A fragment with no entry in fragmentAllowed counts as not allowed, so restricted mode
        // skips fragments it has never seen.
        if (!pipeline.restrictFragments || wasOpaqued != null && wasOpaqued) {
            pipeline.applyFragmentData(pipeline.collectFragmentData(fragment, root, pageAdapterPosition), root);
            return;
        }
        pipeline.skipFragment(fragment, pageAdapterPosition);
        pipeline.applyFragmentData(null, root);
    }
}
