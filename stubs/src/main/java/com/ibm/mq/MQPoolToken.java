/*
 * Stand-in for the MQ classes for Java: a connection pool token (the stand-in keeps no pool).
 */
package com.ibm.mq;

public class MQPoolToken {
}
