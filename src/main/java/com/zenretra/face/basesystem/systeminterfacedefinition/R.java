package com.zenretra.face.basesystem.systeminterfacedefinition;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int change_system_requires_the_au = 2131427353;
        public static final int failed_to_set_lan_static_ip = 2131427595;
        private string() {
        }
    }
}
