/*
 * Indexes channels three ways: by id, by channel number and by category id. It also links numbered
 * channels to each other in number order. addChannel is the only way to add entries. Lookups
 * return null for unknown keys instead of throwing, and clear empties all three indexes.
 */
package com.almera.business.channels;

import java.util.ArrayList;
import java.util.TreeMap;

public class ChannelDataContainer {
	private TreeMap<Long, ChannelData> _channels;
	private TreeMap<Integer, ChannelData> _channelsNo;
	/**
	 * Each category maps to its channels in insertion order, and category 0 is kept here too.
	 */
	private TreeMap<Long, ArrayList<ChannelData>> _channelsCat;
	
	public ChannelDataContainer() {
		_channels = new TreeMap<Long, ChannelData>();
		_channelsNo = new TreeMap<Integer, ChannelData>();
		_channelsCat = new TreeMap<Long, ArrayList<ChannelData>>();
	}
	
	public ChannelData getChannelById (long channelID) {
		return _channels.containsKey(channelID) ? _channels.get(channelID) : null;
	}

	public ChannelData getChannelByChannelNo (int channelNo) {
		return _channelsNo.containsKey(channelNo) ? _channelsNo.get(channelNo) : null;
	}

	public ChannelData getFirstChannelNo () {
		return _channelsNo.size() > 0 ? _channelsNo.get(_channelsNo.firstKey()) : null;
	}

	public ChannelData getLastChannelNo () {
		return _channelsNo.size() > 0 ? _channelsNo.get(_channelsNo.lastKey()) : null;
	}

	public boolean hasChannelNo (int channelNo) {
		return _channelsNo.containsKey(channelNo);
	}
	
	/**
	 * This returns the live map, so any change a caller makes affects the container.
	 */
	public TreeMap<Long, ArrayList<ChannelData>> getAllCategoriesAndChannels () {
		return _channelsCat;
	}
	
	public ArrayList<ChannelData> getChannelsByCategory (long catID) {
		ArrayList<ChannelData> arrChannels;
		
		if (_channelsCat.containsKey(catID)) {
			int size = _channelsCat.size();
			
			arrChannels = _channelsCat.get(catID);
		} else {
			int size = _channelsCat.size();
			
			arrChannels = null;
		}
		
		return arrChannels;
	}
	
	public void addChannel (ChannelData newChannel) {
		ArrayList<ChannelData> arrChannelsInCat;
		final long catId = newChannel.getCatId();
		
		if (_channelsCat.containsKey(catId))
			arrChannelsInCat = _channelsCat.get(catId);
		else {
			arrChannelsInCat = new ArrayList<ChannelData>();
			_channelsCat.put(catId, arrChannelsInCat);
		}
		
		arrChannelsInCat.add(newChannel);
		
		// A channel with category 0 is only listed under that category, so getChannelById and the
		// number lookups never find it.
		if (newChannel.getCatId() != 0) {
			_channels.put(newChannel.getChannelId(), newChannel);

			if (newChannel.getChannelNo() != 0) {

				// Link the new channel to its neighbour in channel number order
				if (_channelsNo.size() > 0) {
					try {
						// With no lower number, this falls back to the lowest number, and the
						// else branch links the new channel in front of it. With numbers 5 and 9,
						// adding 3 sets 3.next to 5.
						Integer findChannelNo = _channelsNo.lowerKey(newChannel.getChannelNo());

						if (findChannelNo == null)
							findChannelNo = _channelsNo.firstKey();

						final ChannelData findChData = _channelsNo.get(findChannelNo);

						// When the neighbour's next link already has this number, the method
						// returns without linking the new channel or indexing it by number.
						if (findChData.getNextChannelNo() != null) {
							if (findChData.getNextChannelNo().getChannelNo() == newChannel.getChannelNo())
								return;
						}

						// If the new number is above the neighbour's, the channel is spliced in
						// after the neighbour. For example, with 5 linked to 9, adding 7 sets
						// 7.prev to 5, 7.next to 9, 9.prev to 7 and 5.next to 7.
						if (newChannel.getChannelNo() > findChannelNo) {
							if (findChData.getNextChannelNo() != newChannel.getNextChannelNo()) {
								newChannel.setNextChannelNo(findChData.getNextChannelNo());
							}

							newChannel.setPrevChannelNo(findChData);
							if (findChData.getNextChannelNo() != null)
								findChData.getNextChannelNo().setPrevChannelNo(newChannel);
							findChData.setNextChannelNo(newChannel);
						} else {
							newChannel.setNextChannelNo(findChData);
							findChData.setPrevChannelNo(newChannel);
						}
					} catch (Exception e) {

					}
				}

				// This also runs for the first numbered channel, which has no links yet. A later
				// channel with an equal number that reaches this line replaces the earlier entry.
				_channelsNo.put(newChannel.getChannelNo(), newChannel);
			}
		}
	}

	public void clear () {
		_channels.clear();
		_channelsCat.clear();
		_channelsNo.clear();
	}
}
