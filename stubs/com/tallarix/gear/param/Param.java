// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** A device parameter: an array of values of one type, with its listeners. */
public abstract class Param<T> {

	/** Why a value was set; it only tags the change. */
	public enum UpdateType { SetResponse, Report, UI, Init }

	private final ObjectID oid;
	private Constraint constraint;
	private volatile int access = 1;
	private volatile Object[] values;
	private final List<ParamListener> listeners = new CopyOnWriteArrayList<ParamListener>();

	protected Param(ObjectID oid, Constraint constraint, Object initial) {
		this.oid = oid;
		this.constraint = constraint;
		this.values = new Object[] {initial};
	}

	public ObjectID getOid() {
		return oid;
	}

	public abstract int getType();

	/** Converts a value to this param's own type. */
	public abstract Object toSimpleObject(Object value) throws ParameterEncodingException;

	/** Converts a value or an array of values to an array of this param's own type. */
	public abstract Object toSimpleArray(Object value) throws ParameterEncodingException;

	@SuppressWarnings("unchecked")
	public T getValue(int index) {
		return (T) values[index];
	}

	public Object[] getValue() {
		return values.clone();
	}

	public String getValueAsString() {
		return String.valueOf(values[0]);
	}

	/** Sets the whole array when given an array, else the first value. */
	public void setValue(Device device, Object value, UpdateType type) throws ParameterEncodingException {
		if (value instanceof Object[]) {
			Object[] in = (Object[]) value;
			Object[] converted = new Object[in.length];
			for (int i = 0; i < in.length; i++) {
				converted[i] = toSimpleObject(in[i]);
			}
			boolean changed = !Arrays.equals(values, converted);
			values = converted;
			if (changed) fireChanged();
		} else {
			setValue(device, value, 0, type);
		}
	}

	public void setValue(Device device, Object value, int index, UpdateType type) throws ParameterEncodingException {
		Object converted = toSimpleObject(value);
		boolean changed;
		synchronized (this) {
			if (index >= values.length) {
				values = Arrays.copyOf(values, index + 1);
			}
			changed = !Objects.equals(values[index], converted);
			values[index] = converted;
		}
		if (changed) fireChanged();
	}

	// listeners hear of changes only
	private void fireChanged() {
		for (ParamListener l : listeners) {
			l.paramChanged(this);
		}
	}

	public void addParamListener(ParamListener listener) {
		listeners.add(listener);
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public Constraint getConstraint() {
		return constraint;
	}

	public void replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
		if (constraint == oldConstraint) {
			constraint = newConstraint;
		}
	}
}
