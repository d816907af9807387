// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param;

public class ParamString extends Param<String> {
	public static final int TYPE_STRING = 1;

	public ParamString(ObjectID oid, String initial) {
		super(oid, null, initial);
	}

	@Override
	public int getType() {
		return TYPE_STRING;
	}

	@Override
	public Object toSimpleObject(Object value) throws ParameterEncodingException {
		if (value == null) throw new ParameterEncodingException(getOid() + ": no value");
		return value.toString();
	}

	@Override
	public Object toSimpleArray(Object value) throws ParameterEncodingException {
		Object[] in = (value instanceof Object[]) ? (Object[]) value : new Object[] {value};
		String[] out = new String[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = (String) toSimpleObject(in[i]);
		}
		return out;
	}
}
