/*
 * Holds no state and returns nothing, so the cloud layer may invoke these callbacks in any order,
 * and a subclass overriding one need not call super because every inherited body is empty.
 */
package com.car.cloud;

import com.media.tool.GpsPoint;

import java.util.ArrayList;

/**
 * Implements every CloudCallback method as a no-op, so a listener can extend this and override
 * only the events it needs. Events it does not override are ignored without any effect.
 */
public class CloudCallbackAdapter implements CloudCallback {
    @Override
    public void onLogout() {
    }
    @Override
    public void onPickup(double latitude, double longitude, String address) {
    }
    @Override
    public void onSocketState(int state) {
    }
    @Override
    public void onLogin(CloudData.LoginResponse response) {
    }
    @Override
    public void onCloudMessage(CloudData.CloudMessage message) {
    }
    @Override
    public void onBondRequest(CloudData.UserInfo user) {
    }
    @Override
    public void onNotice(String text) {
    }
    @Override
    public void onDeviceOnline(String sn, int online) {
    }
    @Override
    public void onTakePicture(String uid, long relayId) {
    }
    @Override
    public void onGpsPoint(String sn, GpsPoint gpsPoint) {
    }
    @Override
    public void onUserOnline(String uid, boolean online) {
    }
    @Override
    public void onUserInfoList(ArrayList<CloudData.UserInfo> clients) {
    }
    @Override
    public void onAppointment(double latitude, double longitude, String address) {
    }
    @Override
    public void onGpsIndex(int index) {
    }
    /**
     * The camera change arrives as a raw JSON string; nothing here parses it, so an override must
     * decode it itself.
     */
    @Override
    public void onCameraChange(String json) {
    }
    /**
     * The day and result code are passed through untouched; any meaning of ret is left to the
     * overriding listener.
     */
    @Override
    public void onGpsHistory(String day, int ret) {
    }
    @Override
    public void onVideoRecord(String uid, long relayId) {
    }
    @Override
    public void onDeviceList(ArrayList<CloudData.DeviceInfo> devices) {
    }
    @Override
    public void onRelayCommand(String command) {
    }
}
