/*
 * Stand-in for Tencent iLive SDK's ILiveMemStatusLisenter: endpoint events of the room's members
 * (1 in, 2 out, 3/4 camera video on/off, 5/6 audio on/off), sent by ILiveStubServer (local,
 * in-process).
 */
package com.tencent.ilivesdk;

public interface ILiveMemStatusLisenter {

    boolean onEndpointsUpdateInfo(int eventid, String[] updateList);
}
