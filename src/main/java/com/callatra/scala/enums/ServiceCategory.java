package com.callatra.scala.enums;

/**
 * Category codes run from 51 to 63 without gaps, read through getCode.
 */
public enum ServiceCategory {
    酒店民宿(51),
    电影演出(52),
    美食(53),
    外卖(54),
    美容美发(55),
    维修保养(56),
    宠物医护(57),
    火车票机票(58),
    健身运动(59),
    桑拿汗蒸(60),
    景点门票(61),
    手机充值(62),
    搜索(63);

    private int biz;

    ServiceCategory(int biz) {
        this.biz = biz;
    }

    public int getCode() {
        return biz;
    }
}
