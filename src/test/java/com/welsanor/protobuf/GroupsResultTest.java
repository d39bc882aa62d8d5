/*
 * Round-trips the protobuf group list messages through their byte form. The first test builds a
 * GroupsResult with two joined groups, serialises it and parses the bytes back. The second writes
 * the bytes of a JoinedGroups by hand and checks that the generated parser finds the group under
 * field 1.
 */
package com.welsanor.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import java.util.Arrays;

import org.junit.Test;

/** The group list messages survive the wire: what one side writes, the other reads back. */
public class GroupsResultTest {

    @Test
    public void joinedGroupsComeBackFromTheirBytes() throws Exception {
        InteamProtos.Group sales = InteamProtos.Group.newBuilder().setId("g-sales").setName("Sales").build();
        InteamProtos.Group desk = InteamProtos.Group.newBuilder().setId("g-desk").setName("Help desk").build();
        // toByteString gives the wire encoding, and parseFrom reads it back with repeated fields
        // in their original order, so index 1 is the help desk group.
        ByteString bytes = GroupsResult.newBuilder()
                .setResult(true)
                .addAllJoinedGroups(Arrays.asList(sales, desk))
                .build()
                .toByteString();

        GroupsResult parsed = GroupsResult.parseFrom(bytes);

        assertTrue(parsed.getResult());
        assertEquals(2, parsed.getJoinedGroupsList().size());
        assertEquals("g-desk", parsed.getJoinedGroupsList().get(1).getId());
        assertEquals("Help desk", parsed.getJoinedGroupsList().get(1).getName());
    }

    @Test
    public void joinedGroupsListReadsTheGroupsField() throws Exception {
        InteamProtos.Group sales = InteamProtos.Group.newBuilder().setId("g-sales").setName("Sales").build();
        // field 1, length-delimited: one Group
        ByteString groupBytes = sales.toByteString();
        // The first byte is the key of field 1 and the second a one-byte varint length, which
        // holds only while the group encodes to fewer than 128 bytes, as this short group does.
        ByteString bytes = ByteString.copyFrom(new byte[]{0x0a, (byte) groupBytes.size()}).concat(groupBytes);

        JoinedGroups parsed = JoinedGroups.parseFrom(bytes);

        assertEquals(1, parsed.getJoinedGroupsList().size());
        assertEquals("Sales", parsed.getJoinedGroupsList().get(0).getName());
    }
}
