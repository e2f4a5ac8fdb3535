/*
 * Bundles an argument object, a target UIViewState and an extra value behind a package-private
 * constructor.
 */
package com.melletra.keywe;

import com.melletra.keywelib.UIViewState;

public class SetStateParams {

	Object args;
	UIViewState state;
	Object extra;

    SetStateParams(Object args, UIViewState state, Object extra) {
        this.args = args;
        this.state = state;
        this.extra = extra;
    }	
}
