package model3;

/**
 * A member of a family plan: whether it is the signed-in user, its uid (names its photo file),
 * name, e-mail and role text.
 */
public class FamilyMember {
    public boolean self;
    public String uid, name, email, role;

    public FamilyMember(boolean self, String uid, String name, String email, String role) {
        this.self = self;
        this.uid = uid;
        this.name = name;
        this.email = email;
        this.role = role;
    }

    public boolean isSelf() { return self; }
    public String getPhotoName() { return uid; }
    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getSubtitle() { return email; }
    public String getRole() { return role; }
}
