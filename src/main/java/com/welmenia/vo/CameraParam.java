package com.welmenia.vo;

/**
 * 播放请求成功的回复（VideoPlayView 交给 GetParamInterface）；没有人读它的内容，所以不带字段
 */
public class CameraParam {
}
