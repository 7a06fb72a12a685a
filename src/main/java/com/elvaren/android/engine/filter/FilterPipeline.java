package com.elvaren.android.engine.filter;

/**
 * A preset's passes: its FilterChain first, then the extra passes added to it.
 */
public class FilterPipeline extends Filter {

    public FilterPipeline(FilterChain chain) {
        super(chain);
    }

    public void addFilter(GlProgram pass) {
        add(pass);
    }

    public void addFilters(GlProgram... passes) {
        for (GlProgram pass : passes) {
            add(pass);
        }
    }
}
