/*
 * Holds a single value of any type, set at construction and returned unchanged by its getter.
 */
package com.melritix.lanet.server.audit.pojo;

public class UserActivityDto<T> {
    private final T userActivityDto;

    public UserActivityDto(T userActivityDto) {
        this.userActivityDto = userActivityDto;
    }

    public T getUserActivityDto() {
        return userActivityDto;
    }
}
