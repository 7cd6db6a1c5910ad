/*
 * Lets JAXB write a User as its id string and read that string back into a new User built from it.
 */
package bralabex.sysmgt.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import bralabex.sysmgt.domain.User;

public class UserAdapter extends XmlAdapter<String, User>{
    public static final UserAdapter INSTANCE = new UserAdapter();

	@Override
	public User unmarshal(String v) throws Exception {
		// Null maps to null in both directions, so an absent user stays absent.
		if (v == null) {
			return null;
		}
		return new User(v);
	}

	@Override
	public String marshal(User v) throws Exception {
		 return (v != null ? v.getId() : null);
	}

}
