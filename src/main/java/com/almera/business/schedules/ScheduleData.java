/*
 * Holds one scheduled program as a list child. While the schedule list is being parsed, it gets
 * ids, a title, a category, a start time, an icon name and a start timestamp. A single shared
 * instance is also filled with video source and access fields by ScheduleDataHttp's program
 * lookup. Items built during schedule parsing keep a reference to their group, and clear resets
 * every field so an instance can be emptied in place.
 */
package com.almera.business.schedules;

import com.almera.business.channels.VideoLinkData;
import com.almera.common.ExpandableListChild;

import java.util.ArrayList;

public class ScheduleData extends ExpandableListChild {
  /**
   * Set only by the four-argument constructor, and reset to null by clear.
   */
  private ScheduleGroupData _groupData;
  
  private long _programId;
  private long _channelId;
  private long _catId;
  private String _title;
  private String _startTime;
  private String _categoryTitle;
  private String _imgIconName;
  /**
   * Seconds since the epoch; ScheduleAdapter compares it with the current Unix timestamp to choose
   * between the countdown and running display.
   */
  private long _startTS;
  private long _endTS;
  
  private int _videoSrcUnpublish;
  private int _programUnpublish;
  private boolean _allowAccessToResource;
  /**
   * Created once and emptied in place by clear, never replaced, so a list from getVideoLinks stays
   * linked to this item.
   */
  private ArrayList<VideoLinkData> _videoLinks = new ArrayList<VideoLinkData>();
  private String _videoSrc;
  private long _videoSrcId;
  
  public ScheduleData() {
  }
  
  public ScheduleData(long programId, long channelId, String title){
    this();
    _programId = programId;
    _channelId = channelId;
    _title = title;
  }
  
  /**
   * Used while parsing schedules so each item knows the group it is added to.
   */
  public ScheduleData(long programId, long channelId, String title, ScheduleGroupData groupData){
    this(programId, channelId, title);
    _groupData = groupData;
  }
  
  
  
  public long getProgramId() {
    return _programId;
  }

  public void setProgramId(long programId) {
    this._programId = programId;
  }

  public long getChannelId() {
    return _channelId;
  }

  public void setChannelId(long channelId) {
    this._channelId = channelId;
  }

  /**
   * Backed by _catId. For league items this holds the league's CATEGORY_ID rather than the item's
   * own.
   */
  public long getCategoryId() {
    return _catId;
  }

  public void setCategoryId(long catId) {
    this._catId = catId;
  }

  @Override
  public String getTitle() {
    return _title;
  }

  @Override
  public void setTitle(String title) {
    this._title = title;
  }

  public String getCategoryName() {
    return _categoryTitle;
  }

  public void setCategoryName(String title) {
    this._categoryTitle = title;
  }

  public String getStartTime() {
    return _startTime;
  }

  public void setStartTime(String startTime) {
    this._startTime = startTime;
  }

  public long getStartTS() {
    return _startTS;
  }

  public void setStartTS(long startTS) {
    this._startTS = startTS;
  }

  public long getEndTS() {
    return _endTS;
  }

  public void setEndtTS(long endtTS) {
    this._endTS = endtTS;
  }

  public String getImgIconName() {
    return _imgIconName;
  }

  public void setImgIconName(String imgIconName) {
    this._imgIconName = imgIconName;
  }
  
  public String getVideoSrc(){
    return _videoSrc;
  }
  
  public void setVideoSrc(String videoSrc){
    _videoSrc = videoSrc;
  }
  
  public long getVideoSrcId(){
    return _videoSrcId;
  }
  
  public void setVideoSrcId(long videoSrcId){
    _videoSrcId = videoSrcId;
  }
  
  
  public void setAllowAccessToResource(boolean allow){
    _allowAccessToResource = allow;
  }
  
  public boolean getAllowAccessToResource(){
    return _allowAccessToResource;
  }
  
  public void setVideoSrcUnpublish(int videoSrcUnpublish){
    _videoSrcUnpublish = videoSrcUnpublish;
  }
  
  public int getVideoSrcUnpublish(){
    return _videoSrcUnpublish;
  }
  
  public void setProgramUnpublish(int programUnpublish){
    _programUnpublish = programUnpublish;
  }
  
  public int getProgramUnpublish(){
    return _programUnpublish;
  }
  
  public ScheduleGroupData getGroupData(){
    return _groupData;
  }
  
  /**
   * Appends to the internal list and returns this, so calls can be chained.
   */
  public ScheduleData addVideoLink(VideoLinkData videoLinkData){
    _videoLinks.add(videoLinkData);
    return this;
  }
  
  /**
   * Returns the internal list itself, so changes made by a caller alter this item.
   */
  public ArrayList<VideoLinkData> getVideoLinks() {
    return _videoLinks;
  }

  /**
   * Numbers go to 0, strings and the group reference to null, the access flag to false, and the
   * link list is emptied in place rather than reallocated.
   */
  public void clear() {
    _allowAccessToResource = false;
    _videoSrcUnpublish = 0;
    _programUnpublish = 0;
    
    _programId = 0;
    _channelId = 0;
    _catId = 0;
    _title = null;
    _startTime = null;
    _categoryTitle = null;
    _imgIconName = null;
    _startTS = 0;
    _endTS = 0;
    
    _groupData = null;
    
    _videoSrc = null;
    _videoSrcId = 0;
    _videoLinks.clear();
  }
}
