package com.zalnetec.metro.net;

/**
 * Outcome of a network exchange; INIT means no result yet.
 */
public enum NetworkOptStatus {
	INIT,		//初始
	SUCCESS,	//交互成功
	NET_TO,		//网络连接超时
	NO_DATA,	//无数据
	SRV_ERROR,	//服务端错误
	HOST_CONN_ERROR,	//宿主网络连接异常
	NET_ERROR,	//网络异常
	OTHER_ERROR	//其他异常
}
