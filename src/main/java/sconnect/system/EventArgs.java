package sconnect.system;

// Event handler 가 instance type 을 알 수 있도록 하기 위한 클래스.
class EventArgs {
}
