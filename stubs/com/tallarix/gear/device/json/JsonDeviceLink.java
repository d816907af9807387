// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device.json;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.List;
import java.util.Map;

/**
 * Creates a device's params from a template payload:
 * {"params": {"OID": {"type": "int|float|string|struct", "value": v,
 * "min": n, "max": n (a range), "choices": ["name", ...] (int choices 0..n-1)}}}
 */
public class JsonDeviceLink {
	private static final JsonDeviceLink single = new JsonDeviceLink();

	public static JsonDeviceLink getDefault() {
		return single;
	}

	public void initDevice(Device device, Map<?, ?> payload) {
		Map<?, ?> params = (Map<?, ?>) payload.get("params");
		for (Map.Entry<?, ?> entry : params.entrySet()) {
			ObjectID oid = OIDUtils.getFrom(entry.getKey().toString());
			Map<?, ?> spec = (Map<?, ?>) entry.getValue();
			Object type = spec.get("type");
			Object value = spec.get("value");
			if ("string".equals(type)) {
				device.addParam(new ParamString(oid, value == null ? "" : value.toString()));
			} else if ("struct".equals(type)) {
				device.addParam(new ParamStruct(oid));
			} else {
				boolean isFloat = "float".equals(type);
				device.addParam(new ParamNumber(oid, constraint(spec, isFloat), isFloat, value == null ? 0 : (Number) value));
			}
		}
	}

	private Constraint constraint(Map<?, ?> spec, boolean isFloat) {
		if (spec.get("choices") instanceof List<?>) {
			List<?> names = (List<?>) spec.get("choices");
			NamedChoice[] choices = new NamedChoice[names.size()];
			for (int i = 0; i < choices.length; i++) {
				choices[i] = new NamedChoice(i, names.get(i).toString());
			}
			return new ConstraintIntChoice(choices);
		}
		if (spec.get("min") instanceof Number && spec.get("max") instanceof Number) {
			Number min = (Number) spec.get("min");
			Number max = (Number) spec.get("max");
			if (isFloat) {
				return new ConstraintFloatRange(min.floatValue(), max.floatValue(), min.floatValue(), max.floatValue(), 0.01f, 2);
			}
			return new ConstraintIntRange(min.intValue(), max.intValue(), min.intValue(), max.intValue(), 1);
		}
		return null;
	}
}
