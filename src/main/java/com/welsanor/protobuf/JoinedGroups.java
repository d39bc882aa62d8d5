package com.welsanor.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import unnamed.BuilderAccessMarker;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class JoinedGroups extends GeneratedMessageLite<JoinedGroups, JoinedGroups.Builder> implements MessageLiteOrBuilder {
    public static final int JOINED_GROUPS_FIELD_NUMBER = 1;
    private static volatile Parser<JoinedGroups> PARSER;
    private static final JoinedGroups DEFAULT_INSTANCE;
    private Internal.ProtobufList<InteamProtos.Group> joinedGroups_ = GeneratedMessageLite.emptyProtobufList();

    public static JoinedGroups getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static JoinedGroups parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    @Override
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg1, Object arg2) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new JoinedGroups();
            }
            case NEW_BUILDER: {
                return new Builder(null);
            }
            case BUILD_MESSAGE_INFO: {
                Object[] arrobject = new Object[]{"joinedGroups_", InteamProtos.Group.class};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", arrobject);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<JoinedGroups> parser = PARSER;
                if (parser != null) return parser;
                synchronized (JoinedGroups.class) {
                    parser = PARSER;
                    if (parser != null) return parser;
                    PARSER = parser = new GeneratedMessageLite.DefaultInstanceBasedParser<JoinedGroups>(DEFAULT_INSTANCE);
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }

    public List<InteamProtos.Group> getJoinedGroupsList() {
        return this.joinedGroups_;
    }

    static {
        DEFAULT_INSTANCE = new JoinedGroups();
        GeneratedMessageLite.registerDefaultInstance(JoinedGroups.class, DEFAULT_INSTANCE);
    }

    public static final class Builder
            extends GeneratedMessageLite.Builder<JoinedGroups, JoinedGroups.Builder>
            implements MessageLiteOrBuilder {
        public Builder(BuilderAccessMarker marker) {
            this();
        }

        public Builder() {
            super(JoinedGroups.getDefaultInstance());
        }
    }
}
