package com.welsanor.protobuf;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import unnamed.BuilderAccessMarker;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class GroupsResult extends
        com.google.protobuf.GeneratedMessageLite<GroupsResult, GroupsResult.Builder> implements
        MessageLiteOrBuilder {
    public static GroupsResult getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static com.welsanor.protobuf.GroupsResult parseFrom(ByteString instance) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, instance);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke fieldNumber, Object fieldName, Object value) {
        switch (fieldNumber) {
            case NEW_MUTABLE_INSTANCE:
                return new com.welsanor.protobuf.GroupsResult();
            case NEW_BUILDER:
                return new Builder(null);
            case BUILD_MESSAGE_INFO:
                Object[] gamma = new Object[]{"result_", "joinedGroups_", InteamProtos.Group.class};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u0007\u0002\u001b", gamma);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<GroupsResult> parser;
                if ((parser = PARSER) == null) {
                    synchronized (com.welsanor.protobuf.GroupsResult.class) {
                        if ((parser = PARSER) == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<GroupsResult>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }

                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static void setResultOf(com.welsanor.protobuf.GroupsResult message, boolean value) {
        message.setResult(value);
    }

    private void setResult(boolean value) {
        this.result_ = value;
    }

    public static void addAllJoinedGroupsOf(com.welsanor.protobuf.GroupsResult message, Iterable<? extends InteamProtos.Group> values) {
        message.addAllJoinedGroups(values);
    }

    public final void ensureJoinedGroupsMutable() {
        Internal.ProtobufList<InteamProtos.Group> joinedGroups = this.joinedGroups_;
        if (!joinedGroups.isModifiable()) {
            this.joinedGroups_ = GeneratedMessageLite.mutableCopy(joinedGroups);
        }

    }

    public final void addAllJoinedGroups(Iterable<? extends InteamProtos.Group> values) {
        this.ensureJoinedGroupsMutable();
        AbstractMessageLite.addAll(values, this.joinedGroups_);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<GroupsResult, GroupsResult.Builder> implements MessageLiteOrBuilder {
        public Builder setResult(boolean value) {
            this.copyOnWrite();
            GroupsResult.setResultOf(this.instance, value);
            return this;
        }

        public Builder addAllJoinedGroups(Iterable<? extends InteamProtos.Group> values) {
            this.copyOnWrite();
            GroupsResult.addAllJoinedGroupsOf(this.instance, values);
            return this;
        }

        public Builder() {
            super(GroupsResult.getDefaultInstance());
        }

        public Builder(BuilderAccessMarker marker) {
            this();
        }
    }

    public static final int RESULT_FIELD_NUMBER = 1;
    public static final int JOINED_GROUPS_FIELD_NUMBER = 2;
    private static volatile Parser<GroupsResult> PARSER;
    private static final GroupsResult DEFAULT_INSTANCE = new GroupsResult();
    private boolean result_;
    private Internal.ProtobufList<InteamProtos.Group> joinedGroups_ = GeneratedMessageLite.emptyProtobufList();

    public boolean getResult() {
        return this.result_;
    }

    public List<InteamProtos.Group> getJoinedGroupsList() {
        return this.joinedGroups_;
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(GroupsResult.class, DEFAULT_INSTANCE);
    }
}
