// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param;

/** An int param (type 3) or a float param (type 6). */
public class ParamNumber extends Param<Number> {
	public static final int TYPE_INT = 3;
	public static final int TYPE_FLOAT = 6;

	private final boolean isFloat;

	public ParamNumber(ObjectID oid, Constraint constraint, boolean isFloat, Number initial) {
		super(oid, constraint, isFloat ? (Object) initial.floatValue() : (Object) initial.intValue());
		this.isFloat = isFloat;
	}

	@Override
	public int getType() {
		return isFloat ? TYPE_FLOAT : TYPE_INT;
	}

	@Override
	public Object toSimpleObject(Object value) throws ParameterEncodingException {
		try {
			Number n = (value instanceof Number) ? (Number) value : Double.valueOf(value.toString().trim());
			return isFloat ? (Object) n.floatValue() : (Object) n.intValue();
		} catch (RuntimeException e) {
			throw new ParameterEncodingException(getOid() + ": not a number: " + value);
		}
	}

	@Override
	public Object toSimpleArray(Object value) throws ParameterEncodingException {
		Object[] in = (value instanceof Object[]) ? (Object[]) value : new Object[] {value};
		Number[] out = new Number[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = (Number) toSimpleObject(in[i]);
		}
		return out;
	}
}
