package com.car.cloud;

import com.media.tool.GpsPoint;

import java.util.ArrayList;

/**
 * Implements every CloudCallback method as a no-op, so a listener can extend this and override
 * only the events it needs. Events it does not override, onError included, are ignored without any
 * effect.
 */
public class CloudCallbackAdapter implements CloudCallback {
    @Override
    public void onStart() {
    }
    @Override
    public void onLocation(double latitude, double longitude, String address) {
    }
    @Override
    public void onCode(int code) {
    }
    @Override
    public void onLogin(CloudData.LoginResponse response) {
    }
    @Override
    public void onCloudMessage(CloudData.CloudMessage message) {
    }
    @Override
    public void onUserInfo(CloudData.UserInfo userInfo) {
    }
    @Override
    public void onMessage(String message) {
    }
    @Override
    public void onIntValue(String key, int value) {
    }
    @Override
    public void onLongValue(String key, long value) {
    }
    @Override
    public void onGpsPoint(String key, GpsPoint gpsPoint) {
    }
    @Override
    public void onBoolValue(String key, boolean value) {
    }
    @Override
    public void onUserInfoList(ArrayList<CloudData.UserInfo> clients) {
    }
    @Override
    public void onLocationUpdate(double latitude, double longitude, String address) {
    }
    @Override
    public void onStatus(int status) {
    }
    @Override
    public void onError(String errorMessage) {
    }
    @Override
    public void onIntStatus(String key, int status) {
    }
    @Override
    public void onLongStatus(String key, long status) {
    }
    @Override
    public void onDeviceList(ArrayList<CloudData.DeviceInfo> devices) {
    }
    @Override
    public void onDone(String key) {
    }
}
