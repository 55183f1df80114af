/*
 * Checks three things: null bytes print three empty lists, parse-then-print keeps only the ips,
 * quotas and developers lines, and quota entries keep their order.
 */
package com.meltavex.ad.datacenter.find.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KDataParserTest {
	@Test
	public void roundTrip() {
		assertEquals("ips=\nquotas=\ndevelopers=", new KDataParser(null).toString());
		String text = "ips=127.0.0.1 10.0.0.2\nquotas=user4,min,3,1 user2,sec,2,1\n"
				+ "developers=dev1,13800000000,dev1@example.com";
		assertEquals(text, new KDataParser(("other=1\nnoequals\n" + text).getBytes()).toString());
		assertEquals("user2", new KDataParser(text.getBytes()).getQuotaList().get(1).getClientId());
	}
}
