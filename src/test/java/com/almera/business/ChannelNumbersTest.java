package com.almera.business;

import static org.junit.Assert.assertSame;

import com.almera.business.channels.ChannelData;
import com.almera.business.channels.ChannelDataContainer;

import org.junit.Test;

/** The remote's channel up and down follow the links the container makes in number order. */
public class ChannelNumbersTest {
	private static ChannelData add(ChannelDataContainer channels, int no) {
		ChannelData channel = new ChannelData(no * 10, "ch " + no, "logo");
		channel.setCatId(1);
		channel.setChannelNo(no);
		channels.addChannel(channel);
		return channel;
	}

	@Test
	public void channelsLinkInNumberOrderWhateverOrderTheyCome() {
		ChannelDataContainer channels = new ChannelDataContainer();
		ChannelData five = add(channels, 5);
		ChannelData nine = add(channels, 9);
		ChannelData three = add(channels, 3);
		assertSame(five, three.getNextChannelNo());
		assertSame(three, five.getPrevChannelNo());

		ChannelData seven = add(channels, 7);
		assertSame(seven, five.getNextChannelNo());
		assertSame(nine, seven.getNextChannelNo());
		assertSame(seven, nine.getPrevChannelNo());
	}
}
