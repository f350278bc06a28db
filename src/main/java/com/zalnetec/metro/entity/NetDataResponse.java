/*
 * The outer class only groups BaseDataResponse, a generic wrapper that pairs a NetworkOptStatus
 * with a typed payload and a result-state string.
 */
package com.zalnetec.metro.entity;

import com.zalnetec.metro.net.NetworkOptStatus;

public class NetDataResponse {

  public static class BaseDataResponse<T> {

    /**
     * Leaves the status, payload and result state null until the setters are called.
     */
    public BaseDataResponse() {
    }

    /**
     * For responses that carry only a status; obj stays null.
     */
    public BaseDataResponse(NetworkOptStatus networkOptStatus) {
      this.networkOptStatus = networkOptStatus;
    }

    /**
     * Sets both the status and the payload; resultState still stays null until set.
     */
    public BaseDataResponse(NetworkOptStatus networkOptStatus, T obj) {
      this.networkOptStatus = networkOptStatus;
      this.obj = obj;
    }

    private String resultState;

    public String getResultState() {
      return resultState;
    }

    public void setResultState(String resultState) {
      this.resultState = resultState;
    }

    private NetworkOptStatus networkOptStatus;

    public NetworkOptStatus getNetworkOptStatus() {
      return networkOptStatus;
    }

    public void setNetworkOptStatus(NetworkOptStatus networkOptStatus) {
      this.networkOptStatus = networkOptStatus;
    }

    public T getObj() {
      return obj;
    }

    public void setObj(T obj) {
      this.obj = obj;
    }

    private T obj;

  }

}
