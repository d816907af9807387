// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

public class ConstraintIntChoice extends Constraint {
	private final NamedChoice[] choices;

	public ConstraintIntChoice(NamedChoice[] choices) {
		this.choices = choices;
	}
}
