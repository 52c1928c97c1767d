package cc.pelvavio.lovemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cc.pelvavio.lovemaker.bean.Property;
import cc.pelvavio.lovemaker.utils.GsonUtil;

import org.junit.Test;

public class GsonUtilTest {

	@Test
	public void badOrMissingJsonGivesNull() {
		assertNull(GsonUtil.getObj(null, Property.class));
		assertNull(GsonUtil.getObj("{\"templateList\": [", Property.class));
		assertNull(GsonUtil.getObj("[1,2]", Property.class));
		assertEquals(0, GsonUtil.getObj("{\"musicList\":[]}", Property.class).musicList.size());
	}
}
