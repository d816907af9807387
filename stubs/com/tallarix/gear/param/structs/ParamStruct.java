// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.HashMap;
import java.util.Map;

/** An array of structs, each a map of field name to value. */
public class ParamStruct extends Param<Map<String, Object>> {
	public static final int TYPE_STRUCT = 7;

	public ParamStruct(ObjectID oid) {
		super(oid, null, new HashMap<String, Object>());
	}

	@Override
	public int getType() {
		return TYPE_STRUCT;
	}

	@Override
	public Object toSimpleObject(Object value) throws ParameterEncodingException {
		if (!(value instanceof Map<?, ?>)) throw new ParameterEncodingException(getOid() + ": not a struct: " + value);
		return value;
	}

	@Override
	public Object toSimpleArray(Object value) throws ParameterEncodingException {
		Object[] in = (value instanceof Object[]) ? (Object[]) value : new Object[] {value};
		for (Object o : in) {
			toSimpleObject(o);
		}
		return in;
	}
}
