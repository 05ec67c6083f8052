/*
 * Holds one cube's radio address, serial number, last ping status, house and room list, filled
 * through setters that do no validation.
 */
package com.elneren.common.model;

import java.util.List;

public class App {
    private int rfAddress;
    private String serialNumber;
    private CubeLastPing cubeLastPing;
    private House house;
    private List<Room> rooms;

    public int getRfAddress() {
        return rfAddress;
    }

    public void setRfAddress(int rfAddress) {
        this.rfAddress = rfAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public CubeLastPing getCubeLastPing() {
        return cubeLastPing;
    }

    public void setCubeLastPing(CubeLastPing cubeLastPing) {
        this.cubeLastPing = cubeLastPing;
    }

    public House getHouse() {
        return house;
    }

    public void setHouse(House house) {
        this.house = house;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public void setRooms(List<Room> rooms) {
        this.rooms = rooms;
    }

    /**
     * Needs setRooms with a mutable list first: a null list throws, and a fixed-size list rejects
     * the add.
     */
    public void addTestRoom(Room testRoom) {
        rooms.add(testRoom);
    }

    /**
     * Scans the list in order and returns the first room whose id matches, so duplicate ids
     * resolve to the earliest entry, or null when none matches; the room list must be non-null.
     */
    public Room getRoomById(int id) {
        for (Room room : rooms) {
            if (room.getId() == id) {
                return room;
            }
        }
        return null;
    }
}
